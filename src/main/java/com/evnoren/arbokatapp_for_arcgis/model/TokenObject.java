package com.evnoren.arbokatapp_for_arcgis.model;

/**
 * This Object is the representation of a Token.
 */
public class TokenObject {
    /**
     * Stays null and zero until a token is filled in.
     */
    public String value = null;
    public int expire_in_milliseconds = 0;
}
