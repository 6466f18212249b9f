#!/usr/bin/env bash
# Starts what runs beside the service, on this machine: PostgreSQL (database euds with the schema loaded),
# a one-node Kafka broker in KRaft mode on localhost:9092, and the secmaster stand-in gRPC server on localhost:50051.
# Usage: bash stubs/start-services.sh [--fresh]   (from the project root)
# --fresh: a broker that is not running yet starts with empty topics (its old records are deleted).
set -euo pipefail
cd "$(dirname "$0")/.."
run=${EUDS_RUN_DIR:-/tmp/euds-services}
mkdir -p "$run"

# PostgreSQL (Debian's package)
command -v pg_ctlcluster >/dev/null || { apt-get update -qq && apt-get install -y -qq postgresql >/dev/null; }
ver=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster "$ver" main start
su postgres -c "psql -qc \"ALTER USER postgres PASSWORD 'postgres'\""
if ! su postgres -c "psql -lqt" | cut -d'|' -f1 | grep -qw euds; then
  su postgres -c "createdb euds"
  su postgres -c "psql -q -v ON_ERROR_STOP=1 -d euds" < src/main/resources/schema.sql
fi

# Kafka broker (org.apache.kafka:kafka_2.13 from Maven Central)
if ! (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then
  [ "${1:-}" != --fresh ] || rm -rf "$run/kafka-data"
  mvn -q -B -Pbroker dependency:build-classpath -Dmdep.outputFile="$run/kafka.cp" >/dev/null
  cat > "$run/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$run/kafka-data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
num.partitions=1
group.initial.rebalance.delay.ms=0
PROPS
  printf '<configuration><appender name="F" class="ch.qos.logback.core.FileAppender"><file>%s/kafka.log</file><encoder><pattern>%%d %%level %%logger - %%msg%%n</pattern></encoder></appender><root level="INFO"><appender-ref ref="F"/></root></configuration>\n' "$run" > "$run/kafka-logback.xml"
  kcp="$(cat "$run/kafka.cp")"
  [ -d "$run/kafka-data" ] || java -cp "$kcp" -Dlogback.configurationFile="$run/kafka-logback.xml" \
    kafka.tools.StorageTool format -t "$(cat /proc/sys/kernel/random/uuid | tr -d - | head -c 22)" -c "$run/server.properties" >/dev/null
  nohup java -cp "$kcp" -Dlogback.configurationFile="$run/kafka-logback.xml" kafka.Kafka "$run/server.properties" >/dev/null 2>&1 &
  for _ in $(seq 60); do (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null && break; sleep 1; done
fi

# Secmaster stand-in gRPC server (instrument-data and refdata services) answering from stubs/secmaster-data.txtpb
if ! (exec 3<>/dev/tcp/localhost/50051) 2>/dev/null; then
  mvn -q -B compile
  mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$run/app.cp" >/dev/null
  nohup java -cp "target/classes:$(cat "$run/app.cp")" talrenor.stubs.SecmasterServer stubs/secmaster-data.txtpb 50051 >"$run/secmaster.log" 2>&1 &
  for _ in $(seq 60); do (exec 3<>/dev/tcp/localhost/50051) 2>/dev/null && break; sleep 1; done
fi
echo "services up: PostgreSQL localhost:5432 (euds), Kafka localhost:9092, secmaster gRPC localhost:50051"
