#!/usr/bin/env bash
# Called by Maven (generate-sources). Points the fixed https hosts of build/platform-hosts.txt at this
# machine for the JVMs that run the code: writes <builddir>/platform/hosts (read through
# -Djdk.net.hosts.file) and a TLS certificate for those names, server.p12 (the key for
# platform.PlatformServer) and trust.p12 (read through -Djavax.net.ssl.trustStore).
# The default build dir "target" uses 127.0.0.1; other build dirs get their own loopback address,
# so that builds that run at the same time do not compete for port 443.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T/platform"
D=$(cd "$T/platform" && pwd)
if [ "$(basename "$(dirname "$D")")" = target ]; then
  addr=127.0.0.1
else
  n=$(printf '%s' "$D" | cksum | cut -d' ' -f1)
  addr=127.$(( n % 200 + 20 )).$(( n / 200 % 250 + 1 )).1
fi
hosts=$(sed -e 's/#.*//' build/platform-hosts.txt | tr -s ' \t\n' '\n' | grep -v '^$')
{
  for h in $hosts; do echo "$addr $h"; done
  echo "127.0.0.1 localhost"
  echo "127.0.0.1 $HOSTNAME"
} > "$D/hosts"
san=$(printf 'dns:%s,' $hosts)ip:$addr
if [ ! -f "$D/trust.p12" ] || [ "$(cat "$D/san" 2>/dev/null)" != "$san" ]; then
  rm -f "$D/server.p12" "$D/trust.p12" "$D/server.crt"
  keytool -genkeypair -alias platform -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=platform stand-in" -ext "SAN=$san" \
    -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias platform -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.crt" 2>/dev/null
  keytool -importcert -noprompt -alias platform -file "$D/server.crt" \
    -keystore "$D/trust.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
  echo "$san" > "$D/san"
fi
