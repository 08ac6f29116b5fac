#!/usr/bin/env bash
# The TLS material of the API stand-in and the MQTT broker and the hosts file the JVM is given (-Djdk.net.hosts.file).
# Kept in .tls/ (not under target/, so that a clean build does not change the certificate of a
# server that is already running). Run by Maven in generate-test-resources and by stubs/servers.sh.
#   $1 = project basedir
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); TLS="$BASE/.tls"
mkdir -p "$TLS"
if [ ! -f "$TLS/truststore.p12" ] || [ ! -f "$TLS/server.key" ]; then
  rm -f "$TLS"/*
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.service.example" \
    -ext "SAN=dns:api.service.example,dns:api.mesh-app.example,dns:api.devices.example,dns:mqtt.broker.example,dns:localhost,ip:127.0.0.1" \
    -keystore "$TLS/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias api -keystore "$TLS/server.p12" -storepass changeit -file "$TLS/server.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -alias api -file "$TLS/server.pem" \
    -keystore "$TLS/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  # the same key as PEM, for servers that are not Java
  openssl pkcs12 -in "$TLS/server.p12" -nocerts -nodes -passin pass:changeit -out "$TLS/server.key" 2>/dev/null
fi
cp "$BASE/stubs/hosts" "$TLS/hosts"
