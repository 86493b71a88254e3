/*
 * Names the two billboard kinds; value holds a lowercase string form, unlike the uppercase name().
 */
package com.tapsdk.billboard.constants;

public class Constants {

    public enum BillboardType {
        NAVIGATE("navigate"),
        SPLASH("splash");

        public final String value;

        BillboardType(String value) {
            this.value = value;
        }
    }
}
