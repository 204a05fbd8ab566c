package common;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;
import com.vmops.usage.service.MediationStrategy;
import com.vmops.usage.service.UsageRatingService;
import com.vmops.usage.service.UsageWriter;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.dbunit.ext.h2.H2DataTypeFactory;
import org.dbunit.operation.DatabaseOperation;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the usage pipeline tests. The usage data set (tenants, users, the service instance
 * "1111" with its usage types and mediation rules, daily usage to rate, subscriptions) is written
 * and committed outside the test transactions by initializeDB and removed again by resetDbBack.
 * The helpers run the writer and rating in the test's transaction.
 */
public abstract class DailyUsageTestsBase extends ServiceTestsBase {

    private static final String DEFAULT_DATA_SET = "/usage-dataset.xml";

    private static DataSource dataSource;

    private static String loadedDataSet;

    @Autowired
    protected UserDailyUsageDAO userDailyUsageDAO;

    @Autowired
    protected MediationStrategy mediationStrategy;

    @Autowired
    protected UsageWriter usageWriter;

    @Autowired
    protected UsageRatingService usageRatingService;

    /** The mediated usage that executeWriter writes. */
    protected Map<UsageData, List<ProductUsageData>> productUsageDataList;

    protected List<UsageData> usageDataList = new ArrayList<UsageData>();

    /**
     * The static field lets initializeDB and resetDbBack use the data source. It has to be set by
     * an injected instance before they run.
     */
    @Resource(name = "dataSource")
    public void setUsageDataSource(DataSource usageDataSource) {
        DailyUsageTestsBase.dataSource = usageDataSource;
    }

    /**
     * Writes the data set of the given classpath name (the usage data set for null), replacing
     * rows of the same ids, so running it again does no harm.
     */
    public static void initializeDB(String dataSetName) throws Exception {
        // Remembered so that resetDbBack deletes the same data set.
        loadedDataSet = dataSetName == null ? DEFAULT_DATA_SET : dataSetName;
        // REFRESH updates existing rows and inserts missing ones.
        apply(DatabaseOperation.REFRESH);
    }

    /** Removes the rows of the data set initializeDB wrote. */
    public static void resetDbBack() throws Exception {
        // A second call does nothing until initializeDB runs again.
        if (loadedDataSet != null) {
            apply(DatabaseOperation.DELETE);
            loadedDataSet = null;
        }
    }

    private static void apply(DatabaseOperation operation) throws Exception {
        Connection connection = dataSource.getConnection();
        try {
            IDatabaseConnection databaseConnection = new DatabaseConnection(connection);
            databaseConnection.getConfig().setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY,
                    new H2DataTypeFactory());
            InputStream in = DailyUsageTestsBase.class.getResourceAsStream(loadedDataSet);
            IDataSet dataSet;
            try {
                // With column sensing, a table's columns come from all its rows, so rows that
                // leave out columns still load.
                dataSet = new FlatXmlDataSetBuilder().setColumnSensing(true).build(in);
            } finally {
                in.close();
            }
            // Tenants and their owners refer to each other.
            Statement statement = connection.createStatement();
            statement.execute("SET REFERENTIAL_INTEGRITY FALSE");
            try {
                operation.execute(databaseConnection, dataSet);
            } finally {
                // Runs in finally so integrity checks come back even when the operation fails.
                statement.execute("SET REFERENTIAL_INTEGRITY TRUE");
                statement.close();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Writes productUsageDataList as one writer run; with clean, every daily usage row is deleted
     * first.
     */
    protected void executeWriter(boolean clean) {
        if (clean) {
            // The flush makes the deletions reach the database before the writer reads any series.
            for (UserDailyUsage row : userDailyUsageDAO.findAll(null)) {
                userDailyUsageDAO.delete(row);
            }
            userDailyUsageDAO.flush();
        }
        // preProcess clears the writer's series cache, and postProcess flushes what it wrote.
        usageWriter.preProcess();
        usageWriter.write(productUsageDataList);
        usageWriter.postProcess();
    }

    /** Rates the tenant's daily usage not rated yet. */
    protected void executeRating(Long tenantId) {
        usageRatingService.rate(tenantDAO.find(tenantId));
    }

    /** The user's daily usage row of the latest usage date (the highest id among equals), or null. */
    protected UserDailyUsage findLatestUserDailyUsage(Long tenantId, Long userId) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenantId", tenantId);
        conditions.put("userId", userId);
        UserDailyUsage latest = null;
        for (UserDailyUsage row : userDailyUsageDAO.findAll(conditions)) {
            long day = row.getUsageDate().getTime();
            long latestDay = latest == null ? Long.MIN_VALUE : latest.getUsageDate().getTime();
            // When two rows share the latest usage date, the one with the higher id is kept.
            if (day > latestDay || day == latestDay && row.getId() > latest.getId()) {
                latest = row;
            }
        }
        return latest;
    }
}
