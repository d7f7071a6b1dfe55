// Stand-in for CLIF's ActionEvent: the CLIF platform, which loads ISAC plug-ins, provides the real one.
package org.ow2.clif.storage.api;

public class ActionEvent {

    public long date;
    public String type;
    public boolean successful;
    public int duration;
    public String comment = "";
    public String result = "";

    public String toString(long dateOrigin, String separator) {
        return (date - dateOrigin) + separator + type + separator + successful + separator + duration + separator + comment + separator + result;
    }
}
