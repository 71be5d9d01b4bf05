#!/usr/bin/env bash
# Installs what the build needs and a new machine lacks: aapt and Android's framework resources
# from Debian, and React Native's Android Maven repository from its npm package.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res unzip
fi
if [ ! -d node_modules/react-native/android ]; then
    mkdir -p node_modules/react-native
    cd node_modules/react-native
    npm pack react-native@0.59.10
    tar xzf react-native-0.59.10.tgz --strip-components=1 package/android
    rm react-native-0.59.10.tgz
fi
