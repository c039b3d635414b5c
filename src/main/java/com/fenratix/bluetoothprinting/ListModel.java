/*
 * Holds a status string and an image string for one list entry; both start empty until set.
 */
package com.fenratix.bluetoothprinting;

public class ListModel {

    private String Status="";
    private String Image="";

    public void setStatus(String s){

        Status=s;

    }

    public void setImage(String s){

        Image=s;

    }

    public String getStatus(){

        return Status;
    }

    public String getImage(){
        return Image;
    }

}
