-- Stand-in for the catalog and XML column input of the database that the storage's SQL is written
-- for: SYSIBM.SYSTABLES and a binary stream taken into an XML column, on PostgreSQL. Idempotent.
CREATE SCHEMA IF NOT EXISTS sysibm;
CREATE OR REPLACE VIEW sysibm.systables AS SELECT upper(table_name)::varchar(128) AS name FROM information_schema.tables;
CREATE OR REPLACE FUNCTION sysibm.bytea_to_xml(bytea) RETURNS xml AS $$ SELECT xmlparse(document convert_from($1, 'UTF8')) $$ LANGUAGE sql IMMUTABLE STRICT;
DO $$ BEGIN CREATE CAST (bytea AS xml) WITH FUNCTION sysibm.bytea_to_xml(bytea) AS ASSIGNMENT; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
