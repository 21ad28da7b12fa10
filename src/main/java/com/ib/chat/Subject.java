/*
 * Holds one subject's name, code and points per doubt; points of 0 or less are stored as 0 and a
 * null name as "".
 */
package com.ib.chat;

public class Subject {
    int subject_pointsperdoubt;
    String subject_name;
    int subject_code;

    Subject(String name, int code, int pp){
        this.subject_pointsperdoubt = (pp <=0 )? 0 : pp;
        this.subject_name = (name == null) ? "" : name;
        this.subject_code = code;
    }
}
