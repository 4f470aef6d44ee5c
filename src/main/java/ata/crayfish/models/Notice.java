package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * A notice of the notification centre. data is JSON text that the notice manager parses into
 * noticeData. Notices are equal when their ids are.
 */
public class Notice extends Model {
    public int id;
    public int type;
    public int timestamp;
    public String data;
    @JsonModel.NotJson
    public NoticeData noticeData;

    /**
     * The parsed payload of a notice.
     */
    public static class NoticeData extends Model {
        @JsonModel.Optional
        public String message;
        @JsonModel.Optional
        public int userId;

        public NoticeData() {
            super();
        }
    }

    @Override
    public int hashCode() {
        return ((Integer) id).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Notice && ((Notice) o).id == this.id;
    }
}
