/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. An attachment: its file name and content.
 */
package com.bmc.arsys.api;

public class AttachmentValue {

    private final String name;
    private final byte[] content;

    public AttachmentValue(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public long getOriginalSize() {
        return content == null ? 0 : content.length;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        return name;
    }
}
