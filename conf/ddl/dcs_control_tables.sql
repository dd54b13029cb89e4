-- Control tables of the data collection ETL in the warehouse (Derby).
-- The schema is CONFIG, or <db.schemaPrefix>_CFG when a schema prefix is configured.
-- Statements end with a semicolon at the end of a line.

-- Modified-since point and load type (D = delta, F = full) of each resource of a resource group.
CREATE TABLE CONFIG.DCS_ETL_INFO (
	RG_URL VARCHAR(512) NOT NULL,
	RESOURCE_NAME VARCHAR(255) NOT NULL,
	MODIFIED_SINCE TIMESTAMP,
	LOAD_TYPE CHAR(1) NOT NULL DEFAULT 'D',
	PRIMARY KEY (RG_URL, RESOURCE_NAME)
);

-- One row per ETL run of a map group and resource group.
CREATE TABLE CONFIG.DCS_ETL_RUN (
	MAPGROUP VARCHAR(255) NOT NULL,
	RESOURCE_GROUP VARCHAR(255),
	SOURCE_ID VARCHAR(64),
	STATUS VARCHAR(16) NOT NULL,
	START_TIME TIMESTAMP,
	END_TIME TIMESTAMP,
	RETRIEVED_RESOURCES BIGINT,
	PROCESSED_RESOURCES BIGINT,
	FAILED_RESOURCES BIGINT,
	INSERTED_ROWS BIGINT,
	UPDATED_ROWS BIGINT,
	FULL_LOAD CHAR(1) NOT NULL
);

-- Named properties of the data collection in the warehouse, such as "enabled".
CREATE TABLE CONFIG.DCS_PROPERTIES (
	NAME VARCHAR(64) NOT NULL PRIMARY KEY,
	PROP_VALUE VARCHAR(255)
);
