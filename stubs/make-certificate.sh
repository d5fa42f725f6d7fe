#!/usr/bin/env bash
# Makes the stand-in backend's TLS key pair, naming every host of stubs/hosts, and the truststore
# the tests and the start command trust it with. Usage: make-certificate.sh <target dir>
set -euo pipefail
out="$1/stubs"
[ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$(dirname "$0")/hosts" ] && exit 0
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/backend.cer"
san=$(grep -v '^#' "$(dirname "$0")/hosts" | awk 'NF {printf "%sdns:%s", (n++ ? "," : ""), $2}')
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in backend" \
  -ext "san=$san,ip:127.0.0.1" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore "$out/keystore.p12" -storepass changeit -file "$out/backend.cer"
keytool -importcert -noprompt -alias backend -file "$out/backend.cer" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
