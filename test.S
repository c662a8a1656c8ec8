# test.elf, the image that BoardTest.MPC8xx's RunProgram downloads and runs. Built with Debian's
# binutils-powerpc-linux-gnu:
#   powerpc-linux-gnu-as -o test.o test.S
#   powerpc-linux-gnu-ld -N -Ttext=0xFF002000 -e _start -o test.elf test.o
# -N keeps text and data in one loadable segment at RAM_START. The addresses of main, exit and
# variable are fixed in MPC8xx.RunProgram: keep them when this file changes.
  .text
  .globl _start
_start:
  li 0, 0               # main is reached with gpr0 = 0
  b main

  .org 0x30
main:
  li 3, 1               # does not branch, so a single step goes to main + 4
  b exit

  .org 0x160
exit:
  b exit

  .org 0x188            # the text ends where variable must start
  .data
variable:
  .long 0x66667777      # an initialized global word
