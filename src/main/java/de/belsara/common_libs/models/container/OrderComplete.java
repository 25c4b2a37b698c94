/*
 * Room result type that loads an order together with its related rows in one query. Each @Relation
 * matches a column of the embedded order to a column of the related entity, so assignments can be
 * many while the other lists hold one row at most.
 */
package de.belsara.common_libs.models.container;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Branch;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.Order;

/** An order with its assignments, contractor, client and branch (lists hold 0 or 1 rows, assignments any). */
public class OrderComplete {
    @Embedded
    public Order order;

    /**
     * Collects every Assignment whose orderId equals this order's id; the list is empty when there
     * are none.
     */
    @Relation(parentColumn = "id", entityColumn = "orderId")
    public List<Assignment> assignment;

    @Relation(parentColumn = "contractorId", entityColumn = "id")
    public List<Contractor> contractor;

    @Relation(parentColumn = "clientId", entityColumn = "id")
    public List<Contact> client;

    @Relation(parentColumn = "branchId", entityColumn = "id")
    public List<Branch> branch;
}
