#!/usr/bin/env bash
# Stand-in servers' certificate: one self-signed key for every host name in stubs/hosts, kept in
# $1/server.p12, and its certificate alone in $1/trust.p12, which the JVM trusts by setting.
set -e
dir="$1"
[ -s "$dir/trust.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/standin.crt"
keytool -genkeypair -noprompt -alias standin -keyalg EC -groupname secp256r1 -validity 3650 \
  -dname CN=standin -ext SAN=dns:api.service.example,dns:license-server.example,dns:static.mirror.example,dns:handoff.example,dns:campaign.example,dns:localhost \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass standin -file "$dir/standin.crt"
keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass standin
