/*
 * Locates the Derby database, upgrades its schema and builds the Hibernate session factory,
 * holding it in one singleton that also brackets transactions. init picks a per-user or shared
 * data directory by operating system and asks the user when both or neither exist. It runs
 * SchemaUpgrader before Hibernate opens the database, then builds the factory and seeds event
 * types on a new database. Around @Transactional methods, the before, after-returning and
 * after-throwing methods begin, commit or roll back the current session's transaction.
 */
package db;

import data.EventType;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;

/** Static singleton containing the Hibernate session factory.
 *
 *  <p> Sets up the session factory and schema and contains methods to
 *  get the session and query data. Methods annotated with
 *  <code>@Transactional</code> run in a new transaction. This is
 *  implemented using aspect-oriented programming. This requires
 *  running the program through the AspectJ compiler.
 */
@Aspect
public class TransactionalAspect {
	/**
	 * Null until init or initWithConfiguration runs, and every session lookup and transaction step
	 * goes through it.
	 */
	private SessionFactory sessions;
	
	public static void init() {
		String user= System.getProperty("user.home");
		String dataDir;
		String sys= System.getProperty("os.name");
		String privateDataDir;
		String sharedDataDir;		
		if (sys.equals("Mac OS X")) {
			privateDataDir= user + "/Library/Application Support/TOVA/data";
			sharedDataDir= "/Users/Shared/TOVA/data";
		} else if (sys.startsWith("Windows")) {
			privateDataDir= System.getenv("APPDATA")+"\\TOVA\\data";
			sharedDataDir= System.getenv("AllUsersProfile")+"\\Application Data\\TOVA\\data";
		} else if (sys.equals("Linux")) {
			privateDataDir= user + "/.tova/data";
			sharedDataDir= "/var/lib/TOVA/data";
		} else {
			throw new RuntimeException ("Unsupported system: "+sys);
		}

		boolean privatePresent= new File(privateDataDir).exists();
		boolean sharedPresent= new File(sharedDataDir).exists();
		boolean preferPrivate;
		// Equal presence means both directories or neither exist, so the user decides. Private is
		// the default, and the title tells a first run apart from a choice between two databases.
		// If only the shared directory exists, preferPrivate is false and it is used without
		// asking.
		if (privatePresent==sharedPresent) {
			String choices[] = { "Shared", "Private" };
		    int choice= JOptionPane.showOptionDialog(null,
		                "Would you like to use a shared or a private database?",
		                privatePresent ? "Select a database" : "Welcome to TOVA!",
		                JOptionPane.DEFAULT_OPTION,
		                JOptionPane.QUESTION_MESSAGE, null, choices, choices[1]);
		    // JOptionPane returns -1 when the dialog is closed without a choice. Index 1 is
		    // "Private".
		    if (choice==-1) {
		    	throw new RuntimeException("No database selected!");
		    }
		    preferPrivate= choice==1;
		} else {
			preferPrivate= privatePresent;
		}
		
		dataDir= preferPrivate ? privateDataDir : sharedDataDir;
		// Tells whether the chosen directory existed before this run. It drives database creation,
		// table generation and event type seeding.
		boolean schemaPresent= preferPrivate ? privatePresent : sharedPresent;
		String url= "jdbc:derby:" + dataDir;

		// Load the embedded Derby driver
        new EmbeddedDriver();
        
        try {
			// Runs before Hibernate connects, so the mapped tables already match the current
			// version. SQL failures become unchecked.
			SchemaUpgrader.checkVersion(url, schemaPresent);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
        Configuration config = new Configuration()
                .setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect")
                .setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver")
                .setProperty("hibernate.connection.url", url)
                .setProperty("hibernate.hbm2ddl.auto", schemaPresent ? "" : "create")
                .setProperty("hibernate.current_session_context_class", "thread")
                .setProperty("hibernate.jdbc.batch_size", "50")
                .addClass(SubjectInfo.class)
                .addClass(SessionInfo.class)
                .addClass(EventType.class)
                .setInterceptor(SubjectTestModel.getInstance());

        initWithConfiguration(config);
        if (!schemaPresent) {
            // Is this the first run?  If so populate the EventType table
            EventType.initTable();
        }
        TestInfo.loadEventTypes();
	}
	
	public static void initWithConfiguration(Configuration config) {
		TransactionalAspect a;
		a = aspectOf();
        // A factory built earlier, as by an upgrade, is closed with its connections.
        if (a.sessions != null)
            a.sessions.close();
        // An upgrade installs its own factory through this method, and init then calls it again,
        // so the upgrade's factory is closed here.
        a.sessions = config.buildSessionFactory();
    }
	public static Session getCurrentSession() {
		return aspectOf().sessions.getCurrentSession();

	}
	
	// *************** Utility methods *****************
	 
	public static <E> List<E> query(Class<E> entity, Criterion query) {
		// Uses the thread-bound session, so it runs inside a transaction begun by the before
		// method.
		Criteria c= getCurrentSession().createCriteria(entity).add(query);
		return c.list();
	}
	
	// ****************** aspect internals ******************
	
	// "Primary" adviced method.  It starts and ends the transaction.
	@Pointcut ("execution(@db.Transactional * *(..))")
	void transaction() {		
	}
	
	/**
	 * With the thread session context, committing or rolling back also closes the session, so the
	 * next transaction gets a fresh one.
	 */
	@Before ("transaction()")
	public void ajc$before$db_TransactionalAspect$1$1ab7985f() {
	    sessions.getCurrentSession().beginTransaction();
	}
	
	@AfterReturning("transaction()")
	public void ajc$afterReturning$db_TransactionalAspect$2$1ab7985f() {
		    sessions.getCurrentSession().getTransaction().commit();
	}

	@AfterThrowing(pointcut="transaction()", throwing="")
	public void ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f() {
	    sessions.getCurrentSession().getTransaction().rollback();
	}
	
	// Singleton machinery insists that we implement this method.
	public static TransactionalAspect aspectOf() {
		// The singleton is created in the static initializer. If that failed, the saved cause is
		// reported here.
		if (singleton == null) {
			throw new NoAspectBoundException("db_TransactionalAspect",initFailureCause);
		} else {
			return singleton;
		}
	}
	
	/**
	 * Assigned only by postClinit.
	 */
	public static TransactionalAspect singleton;

	public static boolean hasAspect()   {
		return singleton!=null;
	}
	
	private static Throwable initFailureCause;
	static {
		try {
			postClinit();
		} catch (Throwable e) {
			initFailureCause= e;
		}
	}
	private static void postClinit() {
		singleton = new TransactionalAspect();
	}

}
