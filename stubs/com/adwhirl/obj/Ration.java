// Stand-in for the AdWhirl SDK's Ration: one ad network's share of the rotation, with its key.
package com.adwhirl.obj;

public class Ration {
    public String key;
}
