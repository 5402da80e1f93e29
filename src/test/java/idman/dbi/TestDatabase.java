/*
 * JUnit 3 tests of the connection lifecycle in Database: getDBI returns a connected DBI, ungetDBI
 * disconnects it, repeated getDBI calls return the same instance until ungetDBI, and a later call
 * returns a new one. Each test releases what it acquired, so the next starts without a held
 * connection.
 */
package idman.dbi;

import java.io.FileInputStream;
import java.util.Properties;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import psman.dbi.DBI;

public class TestDatabase extends TestCase{

	Properties p;

	public TestDatabase(String name){
		super(name);
	}

	public void setUp() throws Exception{
		p = new Properties();
		// The path is relative to the working directory the tests run in.
		try (FileInputStream in = new FileInputStream("cfg/dbi.properties")){
			p.load (in);
		}
	}

	public void tearDown(){
	}

	public static Test suite() {
		return new TestSuite(TestDatabase.class);
	}

	public void test1_Connect() throws Exception{
		DBI dbi;

		dbi = Database.getDBI(p);
		Assert.assertTrue(dbi.isConnected());
		Database.ungetDBI();
	}

	public void test2_Disconnect() throws Exception{
		DBI dbi;

		dbi = Database.getDBI(p);
		Database.ungetDBI();
		Assert.assertTrue(!dbi.isConnected());
	}

	public void test3_SameDBI() throws Exception{
		DBI dbi;

		dbi = Database.getDBI(p);
		Assert.assertTrue(dbi == Database.getDBI(p));
		Database.ungetDBI();
	}

	public void test4_OtherDBI() throws Exception{
		DBI dbi;

		dbi = Database.getDBI(p);
		Database.ungetDBI();
		Assert.assertTrue(dbi != Database.getDBI(p));
		Database.ungetDBI();
	}

	public void test5_SettingsThatDoNotApply() throws Exception{
		// the XML store needs no server settings: getDBI connects without them, and keeps no
		// unconnected DBI if it fails
		Properties q = new Properties();
		q.setProperty("dbi.driverClass", p.getProperty("dbi.driverClass"));
		q.setProperty("dbi.filename", p.getProperty("dbi.filename"));
		try{
			Database.getDBI(q);
		}finally{
			// Runs whether or not the reduced call threw.
			Assert.assertTrue(Database.getDBI(p).isConnected());
			Database.ungetDBI();
		}
	}
}
