/*
 * Holds one text entry with a code, a flag for whether it is the device's own, a send status
 * starting at 0, and a timestamp taken from CliSrv.now() when constructed. Only the time and the
 * send status can change afterwards.
 */
package com.fensavel.gael_clientes;

public class ClientRecord {
    private String text, code;
    private boolean mine;
    private long time;
    private long sendStatus = 0;

    public ClientRecord(String text, boolean mine, String code){
        this.text = text;
        this.code = code;
        this.mine = mine;
        // Stamped once here; setTime can replace it later.
        this.time = CliSrv.now();
    }
    public boolean isMine(){
        return mine;
    }

    public String getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }

    public long getSendStatus() {
        return sendStatus;
    }

    public String getText(){ return this.text; }

    public void setTime(long time){
        this.time = time;
    }

    public void setSendStatus(long sendStatus) {
        this.sendStatus = sendStatus;
    }


}
