/*
 * Moves a version-0 database to version 1. Hibernate's SchemaUpdate adds the mapped tables and
 * columns, and the singleton factory is switched to this configuration. Event types are then
 * seeded and loaded. In one transaction, each test's stored responses are turned into events, and
 * the old tables and columns are dropped. Progress is shown first in one monitor, then in a second
 * sized by the number of tests to convert.
 */
package db;

import data.EventType;
import data.Response;
import data.ResponseReader;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.swing.ProgressMonitor;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projections;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class UpgradeFrom0 implements Upgrader {

    public void upgrade(String url) throws SQLException {
        ProgressMonitor progress;
        progress = new ProgressMonitor(null, "Upgrading schema...",
                "Upgrading to schema version 1", 0, 100);
        progress.setProgress(0);
        Configuration cfg = new Configuration()
                .setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect")
                .setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver")
                .setProperty("hibernate.connection.url", url)
                .setProperty("hibernate.current_session_context_class", "thread")
                .setProperty("hibernate.jdbc.batch_size", "50")
                .addClass(SubjectInfo.class)
                .addClass(SessionInfo.class)
                .addClass(ResponseReader.class)
                .addClass(Response.class)
                .addClass(EventType.class);
        SchemaUpdate u = new SchemaUpdate(cfg);
        // The first argument prints the update script and the second applies it to the database.
        u.execute(true, true);
        progress.setNote("Populating event table...");
        progress.setProgress(1);

        // The factory must map ResponseReader and Response for the conversion. init replaces it
        // after the upgrade.
        TransactionalAspect.initWithConfiguration(cfg);
        EventType.initTable();
        TestInfo.loadEventTypes();
        convertResponses(progress);
        progress.close();
    }

    /**
     * Converts the stored responses of each test into events and drops the
     * obsolete tables and columns.
     */
    @Transactional
    private void convertResponses(ProgressMonitor progress) throws SQLException {
        // transaction handling of TransactionalAspect
        try {
            TransactionalAspect.aspectOf().ajc$before$db_TransactionalAspect$1$1ab7985f();
            convertResponsesBody(progress);
            TransactionalAspect.aspectOf().ajc$afterReturning$db_TransactionalAspect$2$1ab7985f();
        } catch (Throwable throwable) {
            TransactionalAspect.aspectOf().ajc$afterThrowing$db_TransactionalAspect$3$1ab7985f();
            // The rollback happens before the exception reaches SchemaUpgrader, so the stored
            // version stays at 0.
            throw throwable;
        }
    }

    private void convertResponsesBody(ProgressMonitor progress) throws SQLException {
        int step= 1;
        Session session= TransactionalAspect.getCurrentSession();
        progress.setNote("Renaming fields...");
        progress.setProgress(++step);
        Statement st = session.connection().createStatement();
        // Copies VISUAL into TESTTYPE before VISUAL is dropped below.
        st.executeUpdate("update TOVATESTS set TESTTYPE = VISUAL");
        st.close();
        Integer count= (Integer)session.createCriteria(ResponseReader.class).setProjection(Projections.rowCount()).uniqueResult();
        int numSessions= count.intValue();
        progress.close();
        // The maximum is one unit per reader plus room for the fixed steps. With 100 readers the
        // maximum is 110, step leaves the loop at 102, and it ends at 107.
        progress= new ProgressMonitor(null, "Upgrading schema...",
                "Converting tests...",
                0, numSessions+10);
        // Zero delays make the monitor appear at once.
        progress.setMillisToDecideToPopup(0);
        progress.setMillisToPopup(0);
        progress.setProgress(step);
        // A forward-only scroll that ignores the cache streams the readers instead of loading them
        // all.
        ScrollableResults responseReaders= session.createCriteria(ResponseReader.class).setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);
        while (responseReaders.next()) {
            ResponseReader rr= (ResponseReader)responseReaders.get(0);
            TestInfo ti= (TestInfo) session.get(TestInfo.class, rr.sessionid);
            List<Response> responses = rr.getResponses();
            List<TestEvent> events = ti.responsesToEvents(responses);
            ti.setEvents(events);
            progress.setProgress(++step);
            // Flushing writes the pending events and clearing detaches loaded objects, which keeps
            // the session small. Because step starts at 2, the first flush follows 48 tests.
            if (step % 50 == 0) {
                progress.setNote("Flushing...");
                session.flush();
                session.clear();
                progress.setNote("Converting tests...");
            }
        }
        responseReaders.close();
        progress.setNote("Removing obsolete tables...");
        progress.setProgress(++step);
        st= session.connection().createStatement();
        // Dropped only after every test is converted and the scroll is closed.
        st.executeUpdate("drop table TOVATIMES");
        progress.setProgress(++step);
        st.executeUpdate("drop table TOVARESPONSES");
        progress.setProgress(++step);
        // Failures to drop the old columns are ignored
        try {
            st.executeUpdate("alter table TOVATESTS drop column VISUAL");
            progress.setProgress(++step);
            st.executeUpdate("alter table TOVATESTS drop column BLOCKLENGTH");
            progress.setProgress(++step);
            st.executeUpdate("alter table TOVATESTS drop column ANTICIPATORYTIME");
        } catch (SQLException e) {
        }
        st.close();
        // The commit itself runs after this method returns, in convertResponses.
        progress.setNote("Committing to database...");
        // The caller's close reaches only the first monitor.
        progress.close();
    }
}
