/*
 * Holds one input field's type code, field name, title and value, set once in the constructor
 * since no setter exists.
 */
package com.bralavia.marsagent;

public class EnterData {
    private String type, field, title, value, rowid;

    public EnterData(String _type, String _field, String _title, String _value) {
        type = _type;
        field = _field;
        title = _title;
        value = _value;
    }

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }


}
