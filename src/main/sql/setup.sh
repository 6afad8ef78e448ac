#!/bin/bash
# Sets up the database of both stores on this machine's MariaDB, as root over its socket: database
# cgl_uddi (emptied first) and its user uddi_user, jUDDI's tables from the script that jUDDI's jar
# ships, then the project's own tables and the first publisher (fthpis.sql).
set -e
cd "$(dirname "$0")/../../.."
mvn -q -B dependency:copy -Dartifact=org.apache.juddi:juddi:2.0.1 -DoutputDirectory=target/setup
mariadb -e "DROP DATABASE IF EXISTS cgl_uddi; CREATE DATABASE cgl_uddi;
  CREATE USER IF NOT EXISTS 'uddi_user'@'localhost' IDENTIFIED BY 'changeIt';
  CREATE USER IF NOT EXISTS 'uddi_user'@'127.0.0.1' IDENTIFIED BY 'changeIt';
  GRANT ALL ON cgl_uddi.* TO 'uddi_user'@'localhost';
  GRANT ALL ON cgl_uddi.* TO 'uddi_user'@'127.0.0.1';"
(cd target/setup && jar xf juddi-2.0.1.jar juddi-sql/mysql/create_database.sql)
iconv -f ISO-8859-1 -t UTF-8 target/setup/juddi-sql/mysql/create_database.sql | sed 's/\${prefix}//g' | mariadb cgl_uddi
mariadb cgl_uddi < src/main/sql/fthpis.sql
