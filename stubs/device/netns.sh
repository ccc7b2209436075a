#!/usr/bin/env bash
# Stand-in for the device's network: a namespace ($AVDEV_NS, default "avdev") joined to this machine
# by a veth pair ($NS-h $NET.1 here, $NS-d $NET.2 there); the app then uses DEVICE_DISCOVERY_ADDR=$NET.2.
# Usage (as root): netns.sh up | down | run [--data FILE] [--log FILE]
# NET (env AVDEV_NET) defaults to 198.51.100: this machine's eth0 may already sit in 192.0.2.0/24.
set -euo pipefail
cd "$(dirname "$0")/../.."
NS=${AVDEV_NS:-avdev}
H=$NS-h
D=$NS-d
NET=${AVDEV_NET:-198.51.100}
case "${1:-}" in
  up)
    if ip -o -4 addr show | grep -v " $H " | grep -q " inet $NET\." ||
       [ -n "$(ip -4 route show "$NET.0/24" | grep -v "dev $H")" ]; then
      echo "netns.sh: $NET.0/24 is already in use on this machine; set AVDEV_NET to a free /24" >&2
      exit 1
    fi
    ip netns list | grep -qw "$NS" || ip netns add "$NS"
    if ! ip link show $H >/dev/null 2>&1; then
      ip link add $H type veth peer name $D
      ip link set $D netns "$NS"
    fi
    ip addr replace "$NET.1/24" dev $H
    ip link set $H up
    ip netns exec "$NS" ip addr replace "$NET.2/24" dev $D
    ip netns exec "$NS" ip link set $D up
    ip netns exec "$NS" ip link set lo up
    ;;
  down)
    ip link del $H 2>/dev/null || true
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
