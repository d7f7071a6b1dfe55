// Stand-in for CLIF's IsacRuntimeException: the CLIF platform, which loads ISAC plug-ins, provides the real one.
package org.ow2.clif.scenario.isac.exception;

public class IsacRuntimeException extends RuntimeException {

    public IsacRuntimeException(String message) {
        super(message);
    }
}
