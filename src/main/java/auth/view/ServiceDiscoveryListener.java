package auth.view;

import app.devices.Device;

import auth.AuthResult;

/**
 * The view of ServiceListPresenter (the print connection, the services and printers screens).
 */
public interface ServiceDiscoveryListener {
    void addService(AuthResult service);

    void onServicesLoaded();

    void onServiceSelected();

    void onServiceSelectionFailed();

    void onAccessTokenReceived(AuthResult service);

    void onNoAccessToken();

    void addDevice(Device device);

    void onDeviceSearchComplete();

    void onDeviceSearchError();

    void onAuthComplete();

    void onServiceRemoved();

    void showLoading();
}
