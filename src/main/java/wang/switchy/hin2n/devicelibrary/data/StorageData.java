/*
 * Captures RAM and internal storage sizes from OtherUtils when constructed, so each instance is a
 * snapshot of the moment it was created.
 */
package wang.switchy.hin2n.devicelibrary.data;

import wang.switchy.hin2n.devicelibrary.utils.OtherUtils;

public class StorageData {
    public long ram_total_size;
    public long ram_usable_size;
    public long internal_storage_total;
    public long internal_storage_usable;
    /**
     * The constructor does not set the two memory card fields; they stay 0 until assigned.
     */
    public long memory_card_size;
    public long memory_card_size_use;

    public StorageData() {
        ram_total_size = OtherUtils.getTotalMemory();
        ram_usable_size = OtherUtils.getAvailMemory();

        internal_storage_total = OtherUtils.getInternalTotalSize();
        internal_storage_usable = OtherUtils.getInternalAvailableSize();
    }
}
