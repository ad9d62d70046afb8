# fight script of stage 0: two bandits, then an archer drawn from the queue
142 0 0x10000000
142 0 0x10000000
10 60
150 0x10000001
151 1
9
