package com.allaren.hairball.model.entity;

/**
 * Answer of the phone registration check: 0 not registered, 1 registered.
 */
public class IsRegisterResponseEntity {

    private int isRegister;

    public int getIsRegister() {
        return isRegister;
    }

    public void setIsRegister(int isRegister) {
        this.isRegister = isRegister;
    }

}
