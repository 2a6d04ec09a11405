/*
* Replacement of the Java Communications API (javax.comm) over jSerialComm,
* with only the members jddSerialServer calls.
*/
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

	public void serialEvent(SerialPortEvent event);
}
