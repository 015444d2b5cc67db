#!/usr/bin/env bash
# Starts Debian's OpenSSH server on 127.0.0.1:22 for the tests, with a test user; run as root.
# Stop it with: kill "$(cat /run/sshd-test.pid)"
set -e
if [ ! -x /usr/sbin/sshd ]
then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server
fi
mkdir -p /run/sshd
ssh-keygen -A
if ! id mdttest >/dev/null 2>&1
then
    useradd -m mdttest
    echo 'mdttest:mdtpass' | chpasswd
fi
# Ganymed build210 speaks only ssh-rsa host keys and SHA-1 Diffie-Hellman, which OpenSSH 9 turns off by default.
/usr/sbin/sshd -o ListenAddress=127.0.0.1 -o PidFile=/run/sshd-test.pid \
    -o HostKeyAlgorithms=+ssh-rsa -o KexAlgorithms=+diffie-hellman-group14-sha1
