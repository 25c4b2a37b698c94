/*
 * Checks the local database's queries directly. Rows are built from JSON by the app's own object
 * mapper, inserted and read on background threads through background(), and observable query
 * results are read through live(). Only findCompleteJoinsRelations logs in and relies on the data
 * synced at login. The other tests insert their own rows and expect nothing else in those tables,
 * such as exactly three unsynced order files.
 */
package de.belsara.common_libs.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.models.*;
import de.belsara.common_libs.models.container.OrderComplete;
import de.belsara.common_libs.models.meta.AttachmentUploadStatus;

import java.util.List;

import org.junit.Test;

public class AppDatabaseTest extends AppTestBase {
    private AppDatabase db() { return app.getDatabase(); }

    /**
     * Test JSON is written with single quotes to avoid escaping. Every single quote becomes a
     * double quote before parsing, so a value cannot contain a literal apostrophe.
     */
    private static <T> T json(Class<T> type, String json) throws Exception {
        return Backend.getObjectMapper().readValue(json.replace('\'', '"'), type);
    }

    @Test
    public void findCompleteJoinsRelations() throws Exception {
        login("fahrer");
        OrderComplete c = background(() -> db().orderModel().findComplete(1L));
        assertEquals("WO-2026-0001", c.order.getWorkorderNumber());
        assertEquals(1L, (long) c.assignment.get(0).getId());
        assertEquals(1L, (long) c.contractor.get(0).getId());
        assertEquals(2L, (long) c.client.get(0).getId());
        assertEquals(1L, (long) c.branch.get(0).getId());
        // An unknown order id gives null, not an empty container.
        assertNull(background(() -> db().orderModel().findComplete(99L)));
    }

    @Test
    public void unsyncedFileQueries() throws Exception {
        // Six files: two unsynced for order 1, one unsynced for order 3, a synced one for order 2,
        // an unsynced one for tour 5 and a synced one for tour 6. Files without 'synced' must
        // count as unsynced. That gives distinct orders [1, 3], tours [5], three unsynced order
        // files and one unsynced tour file.
        String[] rows = {"'orderId':1", "'orderId':1", "'orderId':3", "'orderId':2,'synced':true", "'tourId':5", "'tourId':6,'synced':true"};
        for (String r : rows) {
            FileData f = json(FileData.class, "{'fileName':'a.jpg'," + r + "}");
            background(() -> db().fileDataDao().insert(f));
        }
        FileDataDao d = db().fileDataDao();
        assertEquals(asList(1L, 3L), live(d.getUnsyncedOrdersAsync()));
        assertEquals(asList(5L), live(d.getUnsyncedToursAsync()));
        assertEquals(3, (int) live(d.getUnsyncedOrderFileCount()));
        assertEquals(1, (int) live(d.getUnsyncedTourFileCount()));
        assertEquals(2, live(d.getUnsyncedForOrderAsync(1L)).size());
        assertEquals(0, background(() -> d.getUnsyncedForOrder(2L)).size());
        assertEquals(0, background(() -> d.getUnsyncedForTour(6L)).size());
        assertEquals(1, background(() -> d.getUnsyncedForTour(5L)).size());
    }

    @Test
    public void minIdAndMaxStatusLogIndex() throws Exception {
        assertNull(background(() -> db().freeFormEntryModel().getMinId()));
        // With no logs for order 7 the maximum index is 0, not null. The minimum id of the empty
        // entry table, by contrast, is null.
        assertEquals(0, (int) background(() -> db().orderModel().getMaxOrderStatusLog(7L)));
        background(() -> {
            db().freeFormEntryModel().insertAll(asList(json(FreeFormEntry.class, "{'id':5}"), json(FreeFormEntry.class, "{'id':-3}")));
            db().orderModel().insertStatusLogs(asList(json(OrderStatusLog.class, "{'orderId':7,'index':4}"),
                    json(OrderStatusLog.class, "{'orderId':7,'index':2}"), json(OrderStatusLog.class, "{'orderId':8,'index':9}")));
            return null;
        });
        // The minimum includes negative ids, so -3 wins over 5. The maximum for order 7 is 4,
        // because index 9 belongs to order 8.
        assertEquals(-3L, (long) background(() -> db().freeFormEntryModel().getMinId()));
        assertEquals(4, (int) background(() -> db().orderModel().getMaxOrderStatusLog(7L)));
    }

    @Test
    public void notUploadedAttachments() throws Exception {
        AttachmentUploadStatusDao d = db().attachmentUploadStatusDao();
        List<AttachmentUploadStatus> rest = background(() -> {
            d.insertAll(asList(json(AttachmentUploadStatus.class, "{'id':1}"), json(AttachmentUploadStatus.class, "{'id':2}"),
                    json(AttachmentUploadStatus.class, "{'id':3,'uploaded':true}")));
            // Of ids 1, 2 and 3, id 3 starts out uploaded and id 1 is marked here, so only id 2
            // remains.
            d.markUploaded(1L);
            return d.getNotUploaded();
        });
        assertEquals(1, rest.size());
        assertEquals(2L, (long) rest.get(0).getId());
    }
}
