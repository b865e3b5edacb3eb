/*
 * Groups the table and column names of the database as string constants, one nested class per
 * table, so that code elsewhere can refer to them by constant instead of repeating literals. The
 * constants are compile-time values and carry no behavior.
 */
package database;

public class DBNamespace {

    /**
     * Columns of the userInfo table; its user_id string is the same one that DiagnosisInfo and
     * ImageManagement use for their user column.
     */
    public class CustomerInfo{
        public static final String TABLE_NAME = "userInfo";

        public static final String COLUMN_NAME_ID = "user_id";
        public static final String COLUMN_NAME_PROFILE_IMAGE_PATH = "profile_image_path";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_FIRST_NAME = "first_name";
        public static final String COLUMN_NAME_LAST_NAME = "last_name";
        public static final String COLUMN_NAME_AGE = "age";
        public static final String COLUMN_NAME_GENDER = "gender";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_REG_DATE = "registered_date";
        public static final String COLUMN_NAME_MEMO = "memo";
        public static final String COLUMN_NAME_LAST_DIAGNOSIS_DATE = "last_diagnosis_date";
        public static final String COLUMN_NAME_LAST_HAIR_DIAGNOSIS_DATE = "last_hair_diagnosis_date";
        public static final String COLUMN_NAME_LAST_HAIR3_DIAGNOSIS_DATE = "last_hair3_diagnosis_date";
        /**
         * Same string as Group.COLUMN_NAME_GROUP_ID, so a join on group_id can use either
         * constant.
         */
        public static final String COLUMN_NAME_GROUP_ID = "group_id";
        public static final String COLUMN_NAME_CUSTOMER_DIR_PATH = "customer_dir_path";
        public static final String COLUMN_NAME_SKIN_TYPE = "skin_type";
    }

    /**
     * Columns of diagnosisData; COLUMN_NAME_DATETIME maps to the diagnosis_date column.
     */
    public class DiagnosisInfo{
        public static final String TABLE_NAME = "diagnosisData";

        public static final String COLUMN_NAME_DIAG_ID = "diagnosis_id";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_DATETIME = "diagnosis_date";
        public static final String COLUMN_NAME_DIAG_TYPE = "diagnosis_type";
        public static final String COLUMN_NAME_DIAG_DATA = "diagnosis_data";
    }

    /**
     * Columns of groupInfo, keyed by the group_id string that the customer table also carries.
     */
    public class Group{
        public static final String TABLE_NAME = "groupInfo";

        public static final String COLUMN_NAME_GROUP_ID = "group_id";
        public static final String COLUMN_NAME_GROUP_NAME = "group_name";
        public static final String COLUMN_NAME_CUSTOMER_COUNT = "customer_count";
    }

    /**
     * Columns of imageManagement, linked to a customer through the shared user_id string, and
     * carrying the same diagnosis_type column name that diagnosisData uses.
     */
    public class ImageManagement{
        public static final String TABLE_NAME = "imageManagement";

        public static final String COLUMN_NAME_IMAGE_MANAGEMENT_ID = "imagemanagement_id";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_MODE_NAME = "mode_name";
        public static final String COLUMN_NAME_IMAGE_PATH = "image_path";
        public static final String COLUMN_NAME_DIAGNOSIS_TYPE = "diagnosis_type";
        public static final String COLUMN_NAME_IMAGE = "image";
    }

    /**
     * Holds only a column name and no TABLE_NAME, unlike the other nested classes.
     */
    public class ExportDB{
        public static final String COLUMN_NAME_DIAG_ID = "diag_id";
    }
}
