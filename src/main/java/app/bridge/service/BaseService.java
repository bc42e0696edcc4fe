/*
 * Declares the analytics interface as the abstract base for service implementations.
 */
package app.bridge.service;

import analytics.AnalyticsApi;

public abstract class BaseService implements AnalyticsApi {}
