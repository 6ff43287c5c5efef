/*
 * Mutable holder that links an inside-device MAC address to an energy-device MAC address, plus a
 * row id. Pairs fills it from the device_mac, energy_mac and id columns of the energy table.
 */
package com.soltera.app.desktop;

public class Pair {
    private String insideMac;
    private String energyMac;
    private int id;
    public Pair(String insideMac, String energyMac,int id) {
        this.insideMac = insideMac;
        this.energyMac = energyMac;
        this.id=id;
    }
    public String getInsideMac() {
        return insideMac;
    }
    public void setInsideMac(String insideMac) {
        this.insideMac = insideMac;
    }
    public String getEnergyMac() {
        return energyMac;
    }
    public void setEnergyMac(String energyMac) {
        this.energyMac = energyMac;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints both MAC strings as stored, so a null column shows as "null".
        return "Pair{" + "insideMac=" + insideMac + ", energyMac=" + energyMac + ", id=" + id + '}';
    }
    
    
}
