/*
 * Empty subclass of SyncService, adding no members or overrides.
 */
package de.belsara.cargo.app.sync;

import de.belsara.common_libs.sync.SyncService;

public class AppSyncService extends SyncService {
}
