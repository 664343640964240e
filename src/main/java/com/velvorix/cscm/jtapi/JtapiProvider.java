/*
 * Wraps the LucentProvider that the peer returns for a connection string and registers itself as
 * that provider's observer. The constructor blocks for up to ten seconds until event ID 111
 * arrives, and throws ProviderUnavailableException if it does not. After that,
 * providerChangedEvent keeps the in-service flag and a shutdown reason current. getAddress,
 * getName and getSwitchDateAndTime pass straight through to the wrapped provider. The remaining
 * Provider methods throw instead of answering.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentProvider;
import com.avaya.jtapi.tsapi.TsapiMethodNotSupportedException;

import java.util.Date;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidStateException;
import javax.telephony.JtapiPeer;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PlatformException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.Provider;
import javax.telephony.ProviderListener;
import javax.telephony.ProviderObserver;
import javax.telephony.ProviderUnavailableException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.capabilities.AddressCapabilities;
import javax.telephony.capabilities.CallCapabilities;
import javax.telephony.capabilities.ConnectionCapabilities;
import javax.telephony.capabilities.ProviderCapabilities;
import javax.telephony.capabilities.TerminalCapabilities;
import javax.telephony.capabilities.TerminalConnectionCapabilities;
import javax.telephony.events.ProvEv;

import org.apache.log4j.Logger;

public class JtapiProvider
		implements Provider, ProviderObserver {
	private static Logger log = Logger.getLogger(JtapiProvider.class);

	private LucentProvider actual;
	/**
	 * Set to true only under the blocker lock, by the first ID 111 event, and cleared by IDs 112
	 * to 114 or by shutdown.
	 */
	private boolean inService;
	private final Object blocker = new Object();
	/**
	 * Encoded as event ID times 1000 plus the event cause, and 0 until the provider has gone out
	 * of service once.
	 */
	private int shutdownreason;

	public JtapiProvider(JtapiPeer peer, String connstring) {
		this.actual = ((LucentProvider) peer.getProvider(connstring));
		try {
			// The observer is registered before the wait, so the ready event cannot come before
			// anyone is listening; if registration fails, the wrapped provider is shut down before
			// the exception is thrown.
			this.actual.addObserver(this);
		} catch (Exception e) {
			this.actual.shutdown();
			throw new ProviderUnavailableException("couldn't add observer");
		}
		long start = System.currentTimeMillis();
		synchronized (this.blocker) {
			// The ready event can arrive between addObserver and taking this lock, and its notify
			// would then be lost, so the flag is checked before waiting.
			if (this.inService) {
				return;
			}
			try {
				// Both a timeout and an interrupt fall through to the flag check below, which
				// decides the outcome.
				this.blocker.wait(10000L);
			} catch (InterruptedException localInterruptedException) {
			}
			// On failure the observer is removed and the wrapped provider is shut down, so the
			// caller is not left holding a live connection.
			if (!(this.inService)) {
				this.actual.removeObserver(this);
				this.actual.shutdown();
				throw new ProviderUnavailableException("never went ready");
			}
			log.debug("Jtapi provider went ready in " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	public boolean isInService() {
		return this.inService;
	}

	public int getShutdownreason() {
		return this.shutdownreason;
	}

	public void providerChangedEvent(ProvEv[] provEvs) {
		for (ProvEv ev : provEvs)
			switch (ev.getID()) {
			case 111:
				// Only the first ID 111 event sets the flag and wakes the constructor; repeats do
				// nothing.
				if (!(this.inService)) {
					synchronized (this.blocker) {
						this.inService = true;
						this.blocker.notify();
					}
				}
				break;
			case 112:
			case 113:
			case 114:
				// Before the provider is in service, IDs 112 to 114 are ignored, so the
				// constructor keeps waiting until ID 111 or its timeout.
				if (!(this.inService)) {
					break;
				}
				// For example, ID 113 with cause 5 gives a shutdown reason of 113005.
				this.shutdownreason = (ev.getID() * 1000 + ev.getCause());
				this.inService = false;
				this.actual.shutdown();
			}
	}

	public int getState() {
		throw new IllegalStateException("not implemented");
	}

	public Address getAddress(String addr)
			throws InvalidArgumentException {
		return this.actual.getAddress(addr);
	}

	public void addObserver(ProviderObserver providerObserver)
			throws MethodNotSupportedException, ResourceUnavailableException {
		// Outside observers are refused; this wrapper is the only observer it attaches to the
		// wrapped provider.
		throw new MethodNotSupportedException();
	}

	public void shutdown() {
		// The observer is removed before the wrapped provider is shut down, so events raised by
		// that shutdown no longer reach providerChangedEvent or change the shutdown reason.
		this.inService = false;
		this.actual.removeObserver(this);
		this.actual.shutdown();
	}

	public Date getSwitchDateAndTime()
			throws TsapiMethodNotSupportedException {
		return this.actual.getSwitchDateAndTime();
	}

	public void addProviderListener(ProviderListener providerListener)
			throws ResourceUnavailableException, MethodNotSupportedException {
		throw new IllegalStateException("not implemented");
	}

	public ProviderListener[] getProviderListeners() {
		throw new IllegalStateException("not implemented");
	}

	public void removeProviderListener(ProviderListener providerListener) {
		throw new IllegalStateException("not implemented");
	}

	public void removeObserver(ProviderObserver providerObserver) {
		throw new IllegalStateException("not implemented");
	}

	public Terminal[] getTerminals()
			throws ResourceUnavailableException {
		throw new IllegalStateException("not implemented");
	}

	public TerminalConnectionCapabilities getTerminalConnectionCapabilities(Terminal terminal)
			throws PlatformException, InvalidArgumentException {
		throw new IllegalStateException("not implemented");
	}

	public TerminalConnectionCapabilities getTerminalConnectionCapabilities() {
		throw new IllegalStateException("not implemented");
	}

	public TerminalCapabilities getTerminalCapabilities(Terminal terminal)
			throws PlatformException, InvalidArgumentException {
		throw new IllegalStateException("not implemented");
	}

	public TerminalCapabilities getTerminalCapabilities() {
		throw new IllegalStateException("not implemented");
	}

	public Terminal getTerminal(String name)
			throws InvalidArgumentException {
		throw new IllegalStateException("not implemented");
	}

	public ProviderCapabilities getProviderCapabilities(Terminal terminal)
			throws PlatformException, InvalidArgumentException {
		throw new IllegalStateException("not implemented");
	}

	public ProviderCapabilities getProviderCapabilities() {
		throw new IllegalStateException("not implemented");
	}

	public ProviderObserver[] getObservers() {
		throw new IllegalStateException("not implemented");
	}

	public String getName() {
		return this.actual.getName();
	}

	public ConnectionCapabilities getConnectionCapabilities(Terminal terminal, Address address)
			throws PlatformException, InvalidArgumentException {
		throw new IllegalStateException("not implemented");
	}

	public ConnectionCapabilities getConnectionCapabilities() {
		throw new IllegalStateException("not implemented");
	}

	public ProviderCapabilities getCapabilities() {
		throw new IllegalStateException("not implemented");
	}

	public Call[] getCalls()
			throws ResourceUnavailableException {
		throw new IllegalStateException("not implemented");
	}

	public CallCapabilities getCallCapabilities(Terminal terminal, Address address)
			throws PlatformException, InvalidArgumentException {
		throw new IllegalStateException("not implemented");
	}

	public CallCapabilities getCallCapabilities() {
		throw new IllegalStateException("not implemented");
	}

	public Address[] getAddresses()
			throws ResourceUnavailableException {
		throw new IllegalStateException("not implemented");
	}

	public AddressCapabilities getAddressCapabilities(Terminal terminal)
			throws PlatformException, InvalidArgumentException {
		throw new IllegalStateException("not implemented");
	}

	public AddressCapabilities getAddressCapabilities() {
		throw new IllegalStateException("not implemented");
	}

	public Call createCall()
			throws MethodNotSupportedException, PrivilegeViolationException, InvalidStateException,
			ResourceUnavailableException {
		throw new IllegalStateException("not implemented");
	}
}
