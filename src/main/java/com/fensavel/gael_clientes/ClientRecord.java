package com.fensavel.gael_clientes;

public class ClientRecord {
    private String name, code;
    private boolean enabled;
    private long startTime;
    private long sentAt = 0;

    public ClientRecord(String name, boolean enabled, String code){
        this.name = name;
        this.code = code;
        this.enabled = enabled;
        this.startTime = CliSrv.now();
    }
    public boolean isEnabled(){
        return enabled;
    }

    public String getCode() {
        return code;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getSentAt() {
        return sentAt;
    }

    public String getName(){ return this.name; }

    public void setStartTime(long time){
        startTime = time;
    }

    public void setSentAt(long sentAt) {
        this.sentAt = sentAt;
    }


}
