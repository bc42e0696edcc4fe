package com.qualcomm.OfficeRenderer.ips;

/**
 * Dummy R class
 */

public final class R 
{
	private R(){
		
	}
}
