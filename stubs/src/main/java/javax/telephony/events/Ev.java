// Stands in for the JTAPI 1.4 interface javax.telephony.events.Ev, which no registry serves: only what this project calls or implements.
package javax.telephony.events;

public interface Ev {
	int getCause();

	int getID();

	int getMetaCode();

	Object getObserved();

	boolean isNewMetaEvent();
}
