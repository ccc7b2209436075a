#!/usr/bin/env bash
# Stand-in for the device's network: a namespace "avdev" joined to this machine by a veth pair
# (avh0 $NET.1 here, avd0 $NET.2 there); the app then uses DEVICE_DISCOVERY_ADDR=$NET.2.
# Usage (as root): netns.sh up | down | run [--data FILE] [--log FILE]
# NET (env AVDEV_NET) defaults to 198.51.100: this machine's eth0 may already sit in 192.0.2.0/24.
set -euo pipefail
cd "$(dirname "$0")/../.."
NS=avdev
NET=${AVDEV_NET:-198.51.100}
case "${1:-}" in
  up)
    if ip -o -4 addr show | grep -v ' avh0 ' | grep -q " inet $NET\." ||
       [ -n "$(ip -4 route show "$NET.0/24" | grep -v 'dev avh0')" ]; then
      echo "netns.sh: $NET.0/24 is already in use on this machine; set AVDEV_NET to a free /24" >&2
      exit 1
    fi
    ip netns list | grep -qw "$NS" || ip netns add "$NS"
    if ! ip link show avh0 >/dev/null 2>&1; then
      ip link add avh0 type veth peer name avd0
      ip link set avd0 netns "$NS"
    fi
    ip addr replace "$NET.1/24" dev avh0
    ip link set avh0 up
    ip netns exec "$NS" ip addr replace "$NET.2/24" dev avd0
    ip netns exec "$NS" ip link set avd0 up
    ip netns exec "$NS" ip link set lo up
    ;;
  down)
    ip link del avh0 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    ;;
  run)
    shift
    case " $* " in *" --data "*) ;; *) set -- --data stubs/device/device.properties "$@" ;; esac
    exec ip netns exec "$NS" java -cp target/test-classes stubs.device.Device --bind "$NET.2" "$@"
    ;;
  *)
    echo "usage: $0 up|down|run [--data FILE] [--log FILE]" >&2
    exit 2
    ;;
esac
