package com.qualcomm.OfficeRenderer.sdkapi;

/**
 * Receives the engine's callback events (see CallbackDescriptor for the types).
 */
public interface ICallbackHandler {

	public void processCallback(CallbackDescriptor descriptor);
}
