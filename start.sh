#!/usr/bin/env bash
# The start (README "Start"): boots the app under Robolectric, starts the platform server stand-in,
# and plays the calls of the file given (standard input without one) as JS would, printing each
# answer as JSON. The harness is src/test/java/io/albevex/wallet/WalletStart.java.
#   bash start.sh calls.txt        or        echo 'NMGUtilModule.osType []' | bash start.sh
set -uo pipefail
cd "$(dirname "$0")"
T=${BUILD_DIR:-$PWD/target}
mkdir -p "$T"
calls=$(mktemp) out=$(mktemp) log=$(mktemp)
trap 'rm -f "$calls" "$out" "$log"' EXIT
if [ $# -gt 0 ]; then cat "$1" > "$calls"; else cat > "$calls"; fi
mvn -B test -Dbuild.dir="$T" -Dtest=WalletStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dwallet.calls="$calls" -Dwallet.out="$out" -Dwallet.wait="${WALLET_WAIT:-10000}" > "$log" 2>&1
status=$?
cat "$out"
if [ $status -ne 0 ] && ! grep -q "NMGSessionModule.finish" "$calls"; then
  grep -E "ERROR|FAIL" "$log" | head -20 >&2
  exit $status
fi
