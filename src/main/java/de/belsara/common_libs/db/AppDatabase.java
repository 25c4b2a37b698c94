/*
 * Declares the Room database over the listed entity tables and hands out DAOs; Room generates the
 * implementation of every abstract accessor. A caller builds it once with create and reaches each
 * table through the DAO getters. Column types SQLite cannot hold directly go through the
 * Converters class named in @TypeConverters. The schema is version 1 and the builder gets no
 * migrations, so after an entity change with a raised version Room cannot open an existing
 * database file until a migration or fallback is added.
 */
package de.belsara.common_libs.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Branch;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.Conversation;
import de.belsara.common_libs.models.FileData;
import de.belsara.common_libs.models.FreeForm;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Message;
import de.belsara.common_libs.models.OperatorStatusLog;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.RescueVehicle;
import de.belsara.common_libs.models.ResultStatus;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;
import de.belsara.common_libs.models.Workflow;
import de.belsara.common_libs.models.meta.AttachmentUploadStatus;

/** The app's local database ("cargo.db"): a cache of the backend's data plus unsynced local rows. */
@Database(entities = {
        OperatorUser.class, Order.class, OrderStatusLog.class, Assignment.class, Location.class,
        Contact.class, Branch.class, Contractor.class, FreeForm.class, FreeFormEntry.class,
        ResultStatus.class, Conversation.class, Message.class, RescueVehicle.class, Tour.class,
        TourStatusLog.class, AttachmentUploadStatus.class, FileData.class, Workflow.class,
        OperatorStatusLog.class
}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    // The file name inside the app's database directory; every call to create opens this same
    // file.
    public static final String NAME = "cargo.db";

    // Each call returns a new database object over the same file, so callers should share one
    // instance. The application context keeps the database from holding an Activity. No
    // main-thread queries are allowed, so synchronous DAO methods must run off the UI thread;
    // LiveData queries run on Room's own executor.
    public static AppDatabase create(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, NAME).build();
    }

    // Room implements each getter; the DAO works only while this database instance is open.
    public abstract OperatorUserDao operatorUserModel();
    public abstract OrderDao orderModel();
    public abstract AssignmentDao assignmentModel();
    public abstract LocationDao locationModel();
    public abstract ContactDao contactModel();
    public abstract BranchDao branchModel();
    public abstract ContractorDao contractorModel();
    public abstract FreeFormDao freeFormModel();
    public abstract FreeFormEntryDao freeFormEntryModel();
    public abstract ResultStatusDao resultStatusModel();
    public abstract ConversationDao conversationModel();
    public abstract RescueVehicleDao rescueVehicleModel();
    public abstract TourDao tourDao();
    public abstract TourStatusLogDao tourStatusLogDao();
    public abstract AttachmentUploadStatusDao attachmentUploadStatusDao();
    public abstract FileDataDao fileDataDao();
    public abstract WorkflowDao workflowModel();
    public abstract OperatorStatusLogDao operatorStatusLogModel();
    public abstract MessageDao messageModel();
}
