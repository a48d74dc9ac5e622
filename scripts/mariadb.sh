#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it and creates the databases and the
# user that server.properties and the tests use, on localhost. Safe to run again.
set -e
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start || service mysql start
for i in $(seq 1 30); do
    mariadb -e 'select 1' >/dev/null 2>&1 && break
    sleep 1
done
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS mailserver;
CREATE DATABASE IF NOT EXISTS mailserver_test;
CREATE USER IF NOT EXISTS 'mailserver'@'localhost' IDENTIFIED BY 'mailserver';
GRANT ALL PRIVILEGES ON mailserver.* TO 'mailserver'@'localhost';
GRANT ALL PRIVILEGES ON mailserver_test.* TO 'mailserver'@'localhost';
FLUSH PRIVILEGES;
SQL
