/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. The entries of a diary field.
 */
package com.bmc.arsys.api;

import java.util.ArrayList;

public class DiaryListValue extends ArrayList<DiaryItem> {
}
