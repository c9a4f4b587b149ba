/*
 * Plain holder that carries one sender row or one message row out of MessageDatabase, with every
 * value kept as text.
 */
package com.galdenor.whatsdeleted.model;

public final class DeletedItem {
    /**
     * getUsers fills name, time, id and count; getMessagesByName fills only message and time,
     * leaving the other fields at their initial values.
     */
    private String name = "";
    private String message = "";
    private String time = "";
    private String id = "";
    private String count = "";

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final String getTime() {
        return this.time;
    }

    public final void setTime(String time) {
        this.time = time;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getCount() {
        return this.count;
    }

    public final void setCount(String count) {
        this.count = count;
    }
}
