#!/usr/bin/env bash
# Стенд-ин (stubs/): запускает стенд-ин веб-хост (stubs/host) и лаунчер из собранного jar против него.
# Хост работает, пока скрипт не прервут (Ctrl+C): он нужен и лаунчеру, перезапущенному после обновления.
# APPDATA - папка, где лаунчер создаёт .minecraft/ (по умолчанию ~/.alauncher-appdata).
cd "$(dirname "$0")/.." || exit 1
[ -f target/ALauncher.jar ] || mvn -q -B -DskipTests package || exit 1
mkdir -p stubs/work
rm -f stubs/work/host.log
java stubs/host/stubhost/StubHost.java stubs > stubs/work/host.log 2>&1 &
host=$!
trap 'kill $host 2>/dev/null' EXIT
until grep -q "хост запущен" stubs/work/host.log 2>/dev/null; do
    kill -0 $host 2>/dev/null || { cat stubs/work/host.log; exit 1; }
    sleep 0.5
done
export APPDATA=${APPDATA:-$HOME/.alauncher-appdata}
# JavaFX с модулей, имена хостов и сертификат стенд-ин хоста; передаются и перезапущенному лаунчеру, и игре.
# -XX:+IgnoreUnrecognizedVMOptions заменяет старую Java, которую ждёт игра (лаунчер передаёт ей -XX:+UseConcMarkSweepGC).
export JDK_JAVA_OPTIONS="--module-path $PWD/target/lib --add-modules javafx.controls,javafx.fxml,javafx.web \
-Djdk.net.hosts.file=$PWD/stubs/hosts -Djavax.net.ssl.trustStore=$PWD/stubs/work/truststore.p12 \
-Djavax.net.ssl.trustStorePassword=changeit -XX:+IgnoreUnrecognizedVMOptions"
java -jar target/ALauncher.jar
wait $host
