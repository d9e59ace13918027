// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// What discovery knows of one device service: its ECP address and port, names, last answer time.
package com.connectsdk.service.config;

public class ServiceDescription {
    private String serviceFilter;
    private String uuid;
    private String ipAddress;
    private int port;
    private String serviceID;
    private String serviceURI;
    private String friendlyName;
    private String modelName;
    private String modelNumber;
    private String manufacturer;
    private volatile long lastDetection;

    public ServiceDescription(String serviceFilter, String uuid, String ipAddress) {
        this.serviceFilter = serviceFilter;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
    }

    public String getServiceFilter() {
        return serviceFilter;
    }

    public String getUUID() {
        return uuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getServiceURI() {
        return serviceURI;
    }

    public void setServiceURI(String serviceURI) {
        this.serviceURI = serviceURI;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public long getLastDetection() {
        return lastDetection;
    }

    public void setLastDetection(long lastDetection) {
        this.lastDetection = lastDetection;
    }
}
