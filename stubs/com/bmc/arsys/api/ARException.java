/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api), which no registry serves:
 * only the members this project calls. An error the AR server reports.
 */
package com.bmc.arsys.api;

public class ARException extends Exception {

    public ARException(String message) {
        super(message);
    }
}
