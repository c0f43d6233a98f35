#!/usr/bin/env bash
# Makes the self-signed TLS key pair of the stand-in backend (server.p12) and a trust store holding its certificate (truststore.p12).
set -euo pipefail

dir="${1:?usage: make-certificate.sh OUTPUT_DIR}"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"

if [[ -f "$dir/server.p12" && -f "$dir/truststore.p12" ]]; then
    exit 0
fi

mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12"
cert="$(mktemp)"
trap 'rm -f "$cert"' EXIT

# Key pair valid for localhost, 127.0.0.1 and every *.example host the SDK calls.
"$keytool" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-in backend" \
    -ext "SAN=dns:localhost,ip:127.0.0.1,dns:*.onboarding.example,dns:*.logserver.example,dns:*.backend.example,dns:*.videoapp.example,dns:*.verify.example" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit

# The certificate alone, trusted by clients.
"$keytool" -exportcert -alias backend -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -file "$cert"
"$keytool" -importcert -noprompt -alias backend -file "$cert" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
