// Stands in for the JTAPI 1.4 interface javax.telephony.events.ProvEv, which no registry serves: only what this project calls or implements.
package javax.telephony.events;

public interface ProvEv extends Ev {
}
