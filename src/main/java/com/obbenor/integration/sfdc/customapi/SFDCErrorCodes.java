/*
 * Declares the SFDC error codes as string constants, each of the form SFDC followed by four
 * digits, numbered 0001 to 0014 in the order declared. Fields of an interface are implicitly
 * public, static and final, so implementing or referencing the interface exposes these codes, and
 * each code value appears once.
 */
package com.obbenor.integration.sfdc.customapi;

public interface SFDCErrorCodes {

    public static final String SFDC_INVALID_ENTERPRISE_CODE = "SFDC0001";

    public static final String SFDC_INVALID_OPP_ID          = "SFDC0002";

    public static final String SFDC_INVALID_SESSION_ID      = "SFDC0003";

    public static final String SFDC_INVALID_OPP_DOC_TYPE    = "SFDC0004";

    public static final String SFDC_INVALID_QUOTE_DOC_TYPE  = "SFDC0005";

    public static final String SFDC_INVALID_USER_CREDENTIALS= "SFDC0006";

    public static final String SFDC_COMMUNICATION_FAILURE   = "SFDC0007";

    public static final String SFDC_RETRIVE_OPP_FAILED      = "SFDC0008";

    public static final String SFDC_RETRIVE_ACC_FAILED      = "SFDC0009";
    
    public static final String SFDC_RETRIVE_PRIM_CONTACT_FAILED = "SFDC0010";
    
    public static final String SFDC_EMAIL_PHONE_NOT_FOUND = "SFDC0011";
    
    public static final String SFDC_PASSWORD_EXPIRED = "SFDC0012";
    
    public static final String SFDC_UNEXPECTED_ERROR = "SFDC0013";
    
    public static final String SFDC_MANDATORY_MISSING = "SFDC0014";
}
