#!/usr/bin/env bash
# STAND-IN test LAN for the home gateway (run as root): a network namespace holding the gateway
# stand-in (stubs/java/stubs/Gateway.java), joined to this machine by a veth pair whose app-side end
# is named wlan0, so that the app's discovery ("wlan" interfaces) finds it. Only the pair's own
# addresses are used. It writes target/lan/hosts (given to the JVM as jdk.net.hosts.file: the
# cloud's name points at the cloud's address) and target/lan/trust.p12 (the JVM's trust store,
# made with keytool, naming both addresses and the cloud's name), runs the given command, then
# tears the LAN down.
#   stubs/test-lan.sh mvn test
set -euo pipefail
cd "$(dirname "$0")/.."
NS=dallatec-lan
APP_ADDRESS=10.214.42.1
GATEWAY_ADDRESS=10.214.42.2
CLOUD_ADDRESS=10.214.42.3
CLOUD_NAME=www.gateway-cloud.example
LAN=target/lan

down() {
    [ -n "${STUB:-}" ] && kill "$STUB" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    ip link del wlan0 2>/dev/null || true
}
down
trap down EXIT

ip netns add "$NS"
ip link add wlan0 type veth peer name gw0
ip link set gw0 netns "$NS"
ip addr add "$APP_ADDRESS/24" brd + dev wlan0
ip link set wlan0 up
ip netns exec "$NS" ip addr add "$GATEWAY_ADDRESS/24" brd + dev gw0
ip netns exec "$NS" ip addr add "$CLOUD_ADDRESS/24" dev gw0
ip netns exec "$NS" ip link set gw0 up
ip netns exec "$NS" ip link set lo up

mkdir -p "$LAN"
rm -f "$LAN"/*.p12 "$LAN"/*.cer
keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 7 -dname "CN=$CLOUD_NAME" \
    -ext "SAN=dns:$CLOUD_NAME,ip:$GATEWAY_ADDRESS,ip:$CLOUD_ADDRESS" \
    -keystore "$LAN/gateway.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -alias gateway -keystore "$LAN/gateway.p12" -storepass changeit -file "$LAN/gateway.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias gateway -file "$LAN/gateway.cer" \
    -keystore "$LAN/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
printf '127.0.0.1 localhost\n%s %s\n' "$CLOUD_ADDRESS" "$CLOUD_NAME" > "$LAN/hosts"

mvn -q dependency:copy -Dartifact=org.mindrot:jbcrypt:0.4 -DoutputDirectory="$LAN"
ip netns exec "$NS" java -cp "$LAN/jbcrypt-0.4.jar" stubs/java/stubs/Gateway.java \
    "$GATEWAY_ADDRESS" "$CLOUD_ADDRESS" "$LAN/gateway.p12" changeit > "$LAN/gateway.log" 2>&1 &
STUB=$!
for _ in $(seq 60); do
    grep -q ready "$LAN/gateway.log" 2>/dev/null && break
    kill -0 "$STUB" 2>/dev/null || { cat "$LAN/gateway.log"; exit 1; }
    sleep 0.5
done

"$@"
