package com.cisco.launcher;

import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * The editable list of device addresses in the login window.
 */
class DeviceAddressBox extends JComboBox {
    ComboBoxEditor addressEditor;

    DeviceAddressBox() {
        addressEditor = getEditor();
    }

    void setHistory(Vector history) {
        setModel(new DefaultComboBoxModel(history));
    }

    // The text typed in, or chosen, in the editor.
    String getAddressText() {
        Object item = addressEditor.getItem();
        return item == null ? "" : item.toString();
    }
}
