/*
 * Holds three strings describing one device entry: a name, an address and a note.
 */
package com.example.honzenproj;

public class VisibleBleInfo {
    String m_str_name;
    String m_str_addr;
    String m_str_note;

    public VisibleBleInfo(String name,String addr,String note) {
        m_str_name=name;
        m_str_addr=addr;
        m_str_note=note;
    }
}
