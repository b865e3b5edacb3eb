/*
 * Mutable holder for six values describing a serial number: the number itself, the auth and manual
 * flags, a zip name, a product version and a sub-vendor.
 */
package util;

public class SerialInfo {
    private String serialNumber;
    private boolean isAuth;
    private boolean isManual;
    private String zipName;
    private String productVersion;
    private String subVendor;

    /**
     * Stores each argument exactly as given, null strings included; nothing is checked or derived.
     */
    public SerialInfo(String serialNumber, boolean isAuth, boolean isManual, String zipName, String productVersion, String subVendor) {
	this.serialNumber = serialNumber;
	this.isAuth = isAuth;
	this.isManual = isManual;
	this.zipName = zipName;
	this.productVersion = productVersion;
	this.subVendor = subVendor;
    }
    
    public String getSerialNumber() {
	return serialNumber;
    }
    
    /**
     * The boolean accessors use a getIs prefix and pair with setIsAuth and setIsManual.
     */
    public boolean getIsAuth() {
	return isAuth;
    }
    
    public boolean getIsManual() {
	return isManual;
    }
    
    public String getProductVersion() {
	return productVersion;
    }
    
    public String getZipName() {
	return zipName;
    }
    
    public String getSubVendor() {
	return subVendor;
    }
    
    public void setSerialNumber(String serialNumber) {
	this.serialNumber = serialNumber;
    }
    
    public void setIsAuth(boolean isAuth) {
	this.isAuth = isAuth;
    }
    
    public void setIsManual(boolean isManual) {
	this.isManual = isManual;
    }
    
    public void setProductVersion(String version) {
	this.productVersion = version;
    }
    
    public void setZipName(String zipName) {
	this.zipName = zipName;
    }
    
    public void setSubVendor(String subVendor) {
	this.subVendor = subVendor;
    }
}
