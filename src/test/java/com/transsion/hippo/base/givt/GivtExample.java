package com.transsion.hippo.base.givt;

/**
 * Example: loads a device list and an IP list, then tells for each value whether it is blacklisted.
 * Arguments: device-list path, IP-list path, then one or more values to look up.
 */
public class GivtExample {
    public static void main(String[] args) {
        GivtDatabase db = new GivtDatabase();
        db.setBlackDevice(args[0]);
        db.setBlackIp(args[1]);
        db.init();
        for (int i = 2; i < args.length; i++) {
            System.out.println(args[i] + "\tdevice:" + (db.inBlackDevice(args[i]) ? "yes" : "no")
                    + "\tip:" + (db.inBlackIp(args[i]) ? "yes" : "no"));
        }
        db.close();
    }
}
