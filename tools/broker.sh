#!/usr/bin/env bash
# Starts Debian's rabbitmq-server on loopback (guest/guest on 127.0.0.1:5672) unless it runs already.
set -euo pipefail
pidfile=/var/lib/rabbitmq/mnesia/rabbit@$(hostname).pid
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then exit 0; fi
conf=/etc/rabbitmq/rabbitmq-env.conf
grep -q '^NODE_IP_ADDRESS=127.0.0.1' "$conf" 2>/dev/null ||
  printf 'NODE_IP_ADDRESS=127.0.0.1\nexport ERL_EPMD_ADDRESS=127.0.0.1\n' >> "$conf"
rabbitmq-server -detached
rabbitmqctl -q wait --timeout 60 "$pidfile"
