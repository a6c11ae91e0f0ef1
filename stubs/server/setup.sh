#!/usr/bin/env bash
# Stand-in server set-up, run by the build: the hosts file that points the API hosts the code
# calls at this machine, and the server's self-made certificate with a trust store holding it.
set -euo pipefail
out=${1:-target/server}
ip=${2:-127.0.0.1}
mkdir -p "$out"
hosts=$(grep -rhoE 'https://api\.[A-Za-z0-9.-]+' src/main/java | sed 's|https://||' | sort -u)
echo "$ip $(echo $hosts)" > "$out/hosts"
echo "127.0.0.1 localhost" >> "$out/hosts"
if [ ! -f "$out/trust.jks" ]; then
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=stand-in server" \
        -ext "SAN=${san%,}" -validity 3650 -storetype PKCS12 -keystore "$out/server.p12" \
        -storepass changeit -keypass changeit -noprompt
    keytool -exportcert -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
    keytool -importcert -alias server -file "$out/server.cer" -keystore "$out/trust.jks" \
        -storepass changeit -noprompt
fi
