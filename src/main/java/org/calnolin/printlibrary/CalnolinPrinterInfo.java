/*
 * Carries what is known about one discovered printer: address and names, a BonjourInfo record,
 * supply marker arrays, tray and media lists, and capability flags. Builder creates a working
 * instance, from an address or by copying an existing one, its setters fill that instance in place
 * and return the builder for chaining, and build hands out a copy. Copies are shallow: the copy
 * constructor assigns arrays, lists and the BonjourInfo by reference, so built objects, the
 * builder and any source instance share those containers and a change to one shows in all. Every
 * field is also public and can be changed directly.
 */
package org.calnolin.printlibrary;

import java.util.List;

import org.calnolin.common.BonjourInfo;

public final class CalnolinPrinterInfo
{
    /**
     * Set by Builder(String); the no-argument constructor leaves it null.
     */
    public String  address;
    public BonjourInfo bonjourInfo;
    public String  modelName;
    public String  name;
    public String  printWfds;

    public String  location;
    public String  suppliesUri;
    public String  calnolinCertification;
    public boolean supportsPinPrinting;
    public boolean supportsAccounting;
    public boolean supported;
    public String uuid;

    /**
     * The marker arrays are stored exactly as their setters receive them; apart from iconUris,
     * each getter returns the stored array itself, so a caller writing into a returned array
     * changes this object.
     */
    public String[] iconUris;
    public int[]    markerLevel;
    public int[]    markerHighLevel;
    public int[]    markerLowLevel;
    public String[] markerColors;
    public String[] markerTypes;
    public String[] markerNames;


    /**
     * These are raw List types, so element types are not checked at compile time; nothing in this
     * class reads their contents.
     */
    public List mimeTypes;
    public List finishings;
    public String maxCapacityOutputTray;
    public String maxCapacityInputTray;
    /**
     * A plain int from setFinishingsColSupported; it stays 0 when never set.
     */
    public int finishingsColSupported;
    public String multipleDocHandlingSupported;
    public boolean sslSupported;
    public List mediaTray;
    public List mediaSizeInTray;

    public boolean duplexSupported;
    public List inputTray;
    public List outputTray;

    /**
     * Leaves every reference field null, every boolean false and finishingsColSupported 0;
     * Builder(String) starts from this state.
     */
    public CalnolinPrinterInfo() {
    }

    public static final class Builder {
        public final CalnolinPrinterInfo printerInfo;

        /**
         * Every field other than address keeps its default until a setter runs.
         */
        public Builder(String address) {
            printerInfo = new CalnolinPrinterInfo();
            printerInfo.address = address;
        }

        /**
         * Works on a copy of the given info, so String and primitive fields set through this
         * builder leave the source unchanged, while arrays, lists and the BonjourInfo stay shared
         * with it.
         */
        public Builder (CalnolinPrinterInfo calnolinPrinterInfo) {
            printerInfo = new CalnolinPrinterInfo(calnolinPrinterInfo);
        }

        /**
         * Each call returns a new shallow copy; a setter called after build replaces the builder's
         * field but does not reach objects already built.
         */
        public CalnolinPrinterInfo build() {
            return new CalnolinPrinterInfo(printerInfo);
        }

        public Builder setAccountingSupported(boolean accountingSupported) {
            printerInfo.supportsAccounting = accountingSupported;

            return this;
        }

        public Builder setBonjourInfo(BonjourInfo bonjourInfo) {
            printerInfo.bonjourInfo = bonjourInfo;

            return this;
        }

        public Builder setDuplexSupported(boolean duplexSupported) {
            printerInfo.duplexSupported = duplexSupported;

            return this;
        }

        public Builder setFinishings(List finishings) {
            printerInfo.finishings = finishings;

            return this;
        }

        public Builder setFinishingsColSupported(int finishingsColSupported) {
            printerInfo.finishingsColSupported = finishingsColSupported;

            return this;
        }

        /**
         * Stores the array reference as given; getIconUris later hands out a clone of it.
         */
        public Builder setIconUris(String[] iconUris) {
            printerInfo.iconUris = iconUris;

            return this;
        }

        public Builder setInputTray(List inputTray) {
            printerInfo.inputTray = inputTray;

            return this;
        }

        public Builder setLocation(String location) {
            printerInfo.location = location;

            return this;
        }

        public Builder setMarkerColors(String[] markerColors) {
            printerInfo.markerColors = markerColors;

            return this;
        }

        public Builder setMarkerHighLevel(int[] markerHighLevel) {
            printerInfo.markerHighLevel = markerHighLevel;

            return this;
        }

        public Builder setMarkerLevel(int[] markerLevel) {
            printerInfo.markerLevel = markerLevel;

            return this;
        }

        public Builder setMarkerLowLevel(int[] markerLowLevel) {
            printerInfo.markerLowLevel = markerLowLevel;

            return this;
        }

        public Builder setMarkerNames(String[] markerNames) {
            printerInfo.markerNames = markerNames;

            return this;
        }

        public Builder setMarkerTypes(String[] markerTypes) {
            printerInfo.markerTypes = markerTypes;

            return this;
        }

        public Builder setMaxCapacityInputTray(String maxCapacityInputTray) {
            printerInfo.maxCapacityInputTray = maxCapacityInputTray;

            return this;
        }

        public Builder setMaxCapacityOutputTray(String maxCapacityOutputTray) {
            printerInfo.maxCapacityOutputTray = maxCapacityOutputTray;

            return this;
        }

        public Builder setMediaSizeInTray(List mediaSizeInTray) {
            printerInfo.mediaSizeInTray = mediaSizeInTray;

            return this;
        }

        public Builder setMediaTray(List mediaTray) {
            printerInfo.mediaTray = mediaTray;

            return this;
        }

        public Builder setMimeTypes(List mimeTypes) {
            printerInfo.mimeTypes = mimeTypes;

            return this;
        }

        public Builder setModelName(String modelName) {
            printerInfo.modelName = modelName;

            return this;
        }

        public Builder setCalnolinCertification(String calnolinCertification) {
            printerInfo.calnolinCertification = calnolinCertification;

            return this;
        }

        public Builder setMultipleDocHandlingSupported(String multipleDocHandlingSupported) {
            printerInfo.multipleDocHandlingSupported = multipleDocHandlingSupported;

            return this;
        }

        public Builder setName(String name) {
            printerInfo.name = name;

            return this;
        }

        public Builder setOutputTray(List outputTray) {
            printerInfo.outputTray = outputTray;

            return this;
        }

        public Builder setPinSupported(boolean pinSupported) {
            printerInfo.supportsPinPrinting = pinSupported;

            return this;
        }

        public Builder setPrintWfds(String printWfds) {
            printerInfo.printWfds = printWfds;

            return this;
        }

        public Builder setSslSupported(boolean sslSupported) {
            printerInfo.sslSupported = sslSupported;

            return this;
        }

        public Builder setSuppliesUri(String suppliesUri) {
            printerInfo.suppliesUri = suppliesUri;

            return this;
        }

        public Builder setSupported(boolean supported) {
            printerInfo.supported = supported;

            return this;
        }

        public Builder setUuid(String uuid) {
            printerInfo.uuid = uuid;

            return this;
        }
    }

    /**
     * Assigns each field from other one at a time, references included, so a field added to the
     * class must also be added here or every copy, and with it every build, will lose its value.
     * other must be non-null because its fields are read directly.
     */
    public CalnolinPrinterInfo(CalnolinPrinterInfo other) {
        supported                   = other.supported;
        modelName                   = other.modelName;
        address                     = other.address;
        name                        = other.name;
        uuid                        = other.uuid;
        location                    = other.location;
        suppliesUri                 = other.suppliesUri;
        iconUris                    = other.iconUris;
        markerNames                 = other.markerNames;
        markerTypes                 = other.markerTypes;
        markerColors                = other.markerColors;
        markerLevel                 = other.markerLevel;
        markerHighLevel             = other.markerHighLevel;
        markerLowLevel              = other.markerLowLevel;
        bonjourInfo                 = other.bonjourInfo;
        calnolinCertification         = other.calnolinCertification;
        printWfds                   = other.printWfds;
        supportsPinPrinting         = other.supportsPinPrinting;
        supportsAccounting          = other.supportsAccounting;
        inputTray                   = other.inputTray;
        outputTray                  = other.outputTray;
        mimeTypes                   = other.mimeTypes;
        finishings                  = other.finishings;
        maxCapacityOutputTray       = other.maxCapacityOutputTray;
        maxCapacityInputTray        = other.maxCapacityInputTray;
        finishingsColSupported      = other.finishingsColSupported;
        multipleDocHandlingSupported= other.multipleDocHandlingSupported;
        sslSupported                = other.sslSupported;
        mediaTray                   = other.mediaTray;
        mediaSizeInTray             = other.mediaSizeInTray;
        duplexSupported             = other.duplexSupported;
    }

    public String     getAddress()                 { return address; }
    public BonjourInfo getBonjourInfo() { return bonjourInfo;};
    public List getFinishings() { return finishings;}

    public int getFinishingsColSupported() { return finishingsColSupported;}

    /**
     * Returns a clone, so callers may modify the result without touching this object; since clone
     * is called on the field, iconUris must hold a non-null array before this getter is used.
     */
    public String[]   getIconUris()                { return iconUris.clone(); }
    public List getInputTray() {return inputTray;}
    public String     getLocation()                { return location; }
    public String[] getMarkerColors() {return markerColors;}
    public int[] getMarkerHighLevel() {return markerHighLevel;}
    public int[] getMarkerLevel() {return markerLevel;}
    public int[] getMarkerLowLevel() {return markerLowLevel;}
    public String[]   getMarkerNames() {return markerNames;}
    public String[]   getMarkerTypes() {return markerTypes;}
    public String getMaxCapacityInputTray() {return maxCapacityInputTray;}
    public String getMaxCapacityOutputTray() {return  maxCapacityOutputTray;}
    public List getMediaSizeInTray() {return mediaSizeInTray;}
    public List getMediaTray() {return mediaTray;}
    public List     getMimeTypes() {return mimeTypes;}
    public String     getModelName()               { return modelName; }
    public String     getCalnolinCertification()     { return calnolinCertification; }
    public String     getMultipleDocHandlingSupported() { return multipleDocHandlingSupported; }
    public String     getName()                    { return name; }
    public List getOutputTray() {return outputTray;}
    public String     getPrintWfds()                 { return printWfds; }
    /**
     * The getter name differs from its field: it reads suppliesUri, which setSuppliesUri writes.
     */
    public String     getSupplyUri()               { return suppliesUri; }
    public String     getUuid()                   { return uuid; }
    /**
     * The boolean getters return the flags as last set, false by default.
     */
    public boolean    isDuplexsupported() { return duplexSupported; }
    public boolean isSslSupported()         { return sslSupported; }
    public boolean    isSupported()               { return supported;}
    /**
     * These two methods share their names with fields; the call form reads the same stored flags.
     */
    public boolean    supportsAccounting()         { return supportsAccounting; }
    public boolean    supportsPinPrinting()        { return supportsPinPrinting; }

}
