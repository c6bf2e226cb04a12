/*
 * Gives every test a reset app and a fresh PortalServer loaded with the sample data, and stops
 * that server after the test.
 */
package com.ixtatro.mobile.android;

import java.net.BindException;

import org.junit.After;
import org.junit.Before;

import stubs.PortalServer;

/**
 * The base of the tests that talk to the portal: a reset app and a fresh portal stand-in for each test.
 */
public abstract class PortalTestCase {

	/** The portal stand-in, or null when one runs already. */
	protected PortalServer portal;

	/**
	 * Resets the app and starts the stand-in with its sample data, unless one runs already.
	 *
	 * @throws Exception on a failed start
	 */
	@Before
	public void startPortal() throws Exception {
		TestSupport.reset();
		try {
			portal = PortalServer.start("stubs/portal-data.txt");
		} catch (BindException e) {
			portal = null;
		}
	}

	/**
	 * Stops the stand-in.
	 */
	@After
	public void stopPortal() {
		if (portal != null)
			portal.stop();
	}
}
